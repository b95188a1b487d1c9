/*
 * Maps a lookup row by an assigned key, with no generator and no other mapped column, so only its
 * id is available.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * How the citizen or an invited professional took part in an attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_participacao")
public class TipoParticipacaoAtendimento {

	@Id
	@Column(name = "co_tipo_participacao")
	private Long id;
}
