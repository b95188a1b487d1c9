/*
 * Maps tb_fat_atendimento_domiciliar: form uuid, co_dim_tempo as a Long, the citizen's CPF and CNS
 * in separate columns and a CID-10 code, under an identity key. The time is a plain number, not a
 * date or a mapped relation.
 */
package br.ufsc.bridge.pec.model.relatorio.atendimentodomiciliar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A home-care attendance (fact table).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_fat_atendimento_domiciliar")
public class FatoAtendimentoDomiciliar {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_fat_atend_domiciliar")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "co_dim_tempo")
	private Long dimensaoTempo;

	@Column(name = "nu_cpf_cidadao")
	private String cpfCidadao;

	@Column(name = "nu_cns_cidadao")
	private String cnsCidadao;

	@Column(name = "co_cid10")
	private String cid10;
}
