/*
 * Maps an observation period with a generated key, a finished flag and the id of the finishing
 * attendance.
 */
package br.gov.bradebex.esus.model.res.observacao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A period of observation, finished by one professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_observacao")
public class AtendimentoObservacao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend_observacao")
	private Long id;

	/**
	 * A Boolean wrapper, so Lombok generates getIsFinalizado and setIsFinalizado, and the flag may
	 * also be null.
	 */
	@Column(name = "st_finalizado")
	private Boolean isFinalizado;

	/**
	 * A plain Long, so JPA does not check or load that attendance.
	 */
	@Column(name = "co_atend_prof_finalizador")
	private Long atendProfFinalizadorId;
}
