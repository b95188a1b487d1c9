/*
 * Join entity holding one row per meeting theme chosen for a group activity.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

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
 * A meeting theme of a group activity.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ativ_col_tema_reuniao")
public class AtividadeColetivaTemaReuniao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_ativ_col_tema_reuniao")
	private Long id;

	/**
	 * Owning side; AtividadeColetiva keeps no list of its themes, and no cascade is mapped, so
	 * rows are handled on their own.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atividade_coletiva")
	private AtividadeColetiva atividadeColetiva;

	/**
	 * Points at the catalog row by its assigned id.
	 */
	@ManyToOne
	@JoinColumn(name = "co_tema_reuniao")
	private TemaReuniao temaReuniao;
}
