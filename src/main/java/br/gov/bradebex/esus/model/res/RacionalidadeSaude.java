/*
 * Maps a lookup row whose only mapped column is its key, which callers assign because no generator
 * is declared.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A health rationale used in an attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_racionalidade_saude")
public class RacionalidadeSaude {

	@Id
	@Column(name = "co_racionalidade_saude")
	private Long id;
}
