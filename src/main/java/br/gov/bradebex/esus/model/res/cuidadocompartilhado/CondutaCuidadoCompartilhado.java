/*
 * Maps a conduct lookup row with an assigned key and no other column; CuidadoCompartilhadoEvol
 * links to it through co_conduta_cuidado_compartilhado.
 */
package br.gov.bradebex.esus.model.res.cuidadocompartilhado;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The conduct of a shared-care evolution.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_conduta_cuidado_compartilhado")
public class CondutaCuidadoCompartilhado {

	@Id
	@Column(name = "co_conduta_cuidado_compartilhado")
	private Long id;
}
