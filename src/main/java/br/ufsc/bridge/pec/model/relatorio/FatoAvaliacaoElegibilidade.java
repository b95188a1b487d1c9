/*
 * Maps tb_fat_avaliacao_elegibilidade with an identity key, the form uuid and one CID-10 code;
 * unlike the other fact tables it has no co_dim_tempo, so it carries no time reference.
 */
package br.ufsc.bridge.pec.model.relatorio;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An eligibility evaluation (fact table).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_fat_avaliacao_elegibilidade")
public class FatoAvaliacaoElegibilidade {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_fat_avaliacao_elegibldd")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "co_cid10")
	private String cid10;
}
