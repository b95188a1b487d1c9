/*
 * Maps tb_historico_dados_vacina: form uuid, attendance date, citizen document and vaccine code
 * per row, under an identity key. One cpfCnsCidadao column stands where FatoVacinacao keeps CPF
 * and CNS apart, and a LocalDate where it keeps co_dim_tempo.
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
 * A vaccination of the clinical history, built from tb_fat_vacinacao.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_historico_dados_vacina")
public class HistoricoDadosVacina {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_historico_dados_vacina")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "dt_atendimento")
	private LocalDate dataAtendimento;

	@Column(name = "nu_cpf_cns_cidadao")
	private String cpfCnsCidadao;

	@Column(name = "co_imunobiologico")
	private String imunobiologico;
}
