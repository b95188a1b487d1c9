/*
 * Maps tb_fat_proced_atend_proced: per row, a form uuid, a co_dim_tempo reference as a Long and a
 * procedure code, under an identity key. The time is a plain number, not a mapped relation or a
 * date.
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
 * A procedure done in a procedures attendance (fact table).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_fat_proced_atend_proced")
public class FatoProcedAtendProced {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_fat_proced_atend_proced")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "co_dim_tempo")
	private Long dimensaoTempo;

	@Column(name = "co_procedimento")
	private String procedimento;
}
