/*
 * Maps a link row keyed by an assigned id, with an eager reference to its observation and a
 * read-only copy of that foreign key.
 */
package br.gov.bradebex.esus.model.res.observacao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Links a professional attendance (same id) to the observation it belongs to.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof_observacao")
public class AtendProfissionalObservacao {

	@Id
	@Column(name = "co_atend_prof")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_atend_observacao")
	private AtendimentoObservacao atendimentoObservacao;

	/**
	 * Only atendimentoObservacao writes this column, so this copy changes only after a reload.
	 */
	@Column(name = "co_atend_observacao", insertable = false, updatable = false)
	private Long atendimentoObservacaoId;
}
