/*
 * Maps a procedure row done in a professional attendance.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.procedimento.Procedimento;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A procedure done in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_proced")
public class AtendimentoProcedimento {

	/**
	 * Has no link back to the attendance. Its co_atend_prof column is written through
	 * AtendimentoProfissional.procedimentos.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend_proced")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_proced")
	private Procedimento procedimento;
}
