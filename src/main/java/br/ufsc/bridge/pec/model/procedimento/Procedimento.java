/*
 * Maps tb_proced with an assigned key, the codigoMS text and the group as a plain Long rather than
 * a relation, so it compares directly with GrupoProcedimentos ids.
 */
package br.ufsc.bridge.pec.model.procedimento;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A SIGTAP procedure, in its group (the ids of GrupoProcedimentos).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_proced")
public class Procedimento {

	@Id
	@Column(name = "co_proced")
	private Long id;

	@Column(name = "co_codigo_ms")
	private String codigoMS;

	@Column(name = "co_grupo")
	private Long grupo;
}
