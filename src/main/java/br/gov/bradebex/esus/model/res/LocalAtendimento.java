/*
 * Maps a lookup row of which only the key is read; that key is assigned by the caller, since no
 * generator is declared.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Where an attendance took place.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_local_atend")
public class LocalAtendimento {

	@Id
	@Column(name = "co_local_atend")
	private Long id;
}
