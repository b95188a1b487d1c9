/*
 * Maps the application-site lookup table to an entity with an assigned id and no other column, so
 * rows are referenced only by id.
 */
package br.ufsc.bridge.pec.model.vacinacao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Where on the body a vaccine was applied.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_local_aplicacao")
public class LocalAplicacao {

	@Id
	@Column(name = "co_local_aplicacao")
	private Long id;
}
