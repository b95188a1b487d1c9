/*
 * Maps a lookup row keyed by an assigned status id. No other column is mapped, so the row's id is
 * all that can be read from it.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The status of a professional attendance (2 = finished).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_status_atend_prof")
public class StatusAtendimentoProfissional {

	@Id
	@Column(name = "co_status_atend_prof")
	private Long id;
}
