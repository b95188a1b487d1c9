/*
 * Maps tb_historico_dados_fae: a form uuid and a CID-10 code per row, under an identity key.
 * Unlike the other history tables it has no date column, and FatoAvaliacaoElegibilidade has none
 * either.
 */
package br.ufsc.bridge.pec.model.historico;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An eligibility evaluation (FAE) of the clinical history, built from tb_fat_avaliacao_elegibilidade.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_historico_dados_fae")
public class HistoricoDadosFae {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_historico_dados_fae")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "co_cid10")
	private String cid10;
}
