/*
 * Maps an attendance row to its record, health unit and place of attendance, with a generated id
 * and a separate unique code.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.unidadesaude.UnidadeSaude;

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
 * An attendance of a citizen, on the citizen's record.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend")
public class Atendimento {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend")
	private Long id;

	/**
	 * A string unique code, kept apart from the generated numeric id.
	 */
	@Column(name = "co_unico_atend")
	private String uuid;

	@ManyToOne
	@JoinColumn(name = "co_prontuario")
	private Prontuario prontuario;

	/**
	 * A read-only copy of co_prontuario. It is written only through prontuario, so setting this
	 * field alone stores nothing.
	 */
	@Column(name = "co_prontuario", insertable = false, updatable = false)
	private Long prontuarioId;

	@ManyToOne
	@JoinColumn(name = "co_unidade_saude")
	private UnidadeSaude unidadeSaude;

	@ManyToOne
	@JoinColumn(name = "co_local_atend")
	private LocalAtendimento localAtendimento;
}
