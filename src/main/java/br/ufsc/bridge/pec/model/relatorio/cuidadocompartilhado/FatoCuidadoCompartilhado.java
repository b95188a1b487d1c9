/*
 * Maps tb_fat_cuidado_compartilhado: a form uuid, co_dim_tempo as a Long and one CID-10 code per
 * row, under an identity key. The time is a plain number, not a date or relation.
 */
package br.ufsc.bridge.pec.model.relatorio.cuidadocompartilhado;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A shared care (fact table).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_fat_cuidado_compartilhado")
public class FatoCuidadoCompartilhado {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_fat_cuidado_compartilhd")
	private Long id;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "co_dim_tempo")
	private Long dimensaoTempo;

	@Column(name = "co_cid10")
	private String cid10;
}
