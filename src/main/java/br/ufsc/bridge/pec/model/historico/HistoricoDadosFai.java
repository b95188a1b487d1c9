/*
 * Maps tb_historico_dados_fai: a form uuid, the attendance date as a LocalDate and one CID-10 code
 * per row, under an identity key. Nothing declares uuidFicha unique, so several rows may share one
 * form.
 */
package br.ufsc.bridge.pec.model.historico;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A problem of an individual attendance (FAI), built from tb_fat_atd_ind_problemas.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_historico_dados_fai")
public class HistoricoDadosFai {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_historico_dados_fai")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "dt_atendimento")
	private LocalDate dataAtendimento;

	@Column(name = "co_cid10")
	private String cid10;
}
