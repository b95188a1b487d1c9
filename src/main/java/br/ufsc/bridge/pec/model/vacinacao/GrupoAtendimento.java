/*
 * Maps the group lookup table to an entity with an assigned id and no other column, so rows are
 * referenced only by id.
 */
package br.ufsc.bridge.pec.model.vacinacao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A group a vaccinated citizen belongs to.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_grupo_atendimento")
public class GrupoAtendimento {

	@Id
	@Column(name = "co_grupo_atendimento")
	private Long id;
}
