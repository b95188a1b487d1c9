/*
 * Maps tb_fat_vacinacao: form uuid, co_dim_tempo as a Long, the citizen's CPF and CNS in separate
 * columns, and the vaccine code, under an identity key. All are plain values; no relation is
 * mapped.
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
 * A vaccination (fact table).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_fat_vacinacao")
public class FatoVacinacao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_fat_vacinacao")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "co_dim_tempo")
	private Long dimensaoTempo;

	@Column(name = "nu_cpf_cidadao")
	private String cpfCidadao;

	@Column(name = "nu_cns_cidadao")
	private String cnsCidadao;

	@Column(name = "co_imunobiologico")
	private String imunobiologico;
}
