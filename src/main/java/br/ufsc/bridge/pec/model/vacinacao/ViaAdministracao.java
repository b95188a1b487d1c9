/*
 * Maps the route lookup table to an entity with an assigned id and no other column, so rows are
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
 * A route of administration.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_via_administracao")
public class ViaAdministracao {

	@Id
	@Column(name = "co_via_administracao")
	private Long id;
}
