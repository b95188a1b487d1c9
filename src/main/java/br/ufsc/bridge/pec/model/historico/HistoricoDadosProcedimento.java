/*
 * Maps tb_historico_dados_proced: one procedure code per row with its form uuid and attendance
 * date, keyed by an identity column. It has the same columns as HistoricoDadosExames but is kept
 * in its own table.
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
 * A procedure of the clinical history, built from tb_fat_proced_atend_proced.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_historico_dados_proced")
public class HistoricoDadosProcedimento {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_historico_dados_proced")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "dt_atendimento")
	private LocalDate dataAtendimento;

	@Column(name = "co_procedimento")
	private String procedimento;
}
