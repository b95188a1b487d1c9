/*
 * Maps tb_tipo_cuidador by key only; since no generator is declared, the id must be set before the
 * entity is saved or referenced.
 */
package br.ufsc.bridge.pec.model.cidadao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A citizen's kind of caregiver; the ids are those of CuidadorDbEnum.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_cuidador")
public class TipoCuidador {

	@Id
	@Column(name = "co_tipo_cuidador")
	private Long id;
}
