/*
 * Maps one shared care with a generated key, a uuid and a start instant. It holds eager links to
 * the record, the originating attendance, CIAP and CID-10 rows, and the requesting Profissional,
 * Lotacao and Equipe. Evolutions point back to it from CuidadoCompartilhadoEvol.
 */
package br.gov.bradebex.esus.model.res.cuidadocompartilhado;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.Prontuario;
import br.ufsc.bridge.pec.model.ciap.Ciap;
import br.ufsc.bridge.pec.model.cid10.Cid10;
import br.ufsc.bridge.pec.model.equipe.Equipe;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.profissional.Profissional;

import java.time.Instant;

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
 * A shared care of a citizen, requested by one professional to another.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_cuidado_compartilhado")
public class CuidadoCompartilhado {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_cuidado_compartilhado")
	private Long id;

	@Column(name = "co_unico_cuidado_compartilhado")
	private String uuid;

	/**
	 * An Instant, so the start is stored as an absolute point in time with no zone attached.
	 */
	@Column(name = "dt_inicio")
	private Instant iniciadoEm;

	@ManyToOne
	@JoinColumn(name = "co_prontuario")
	private Prontuario prontuario;

	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	@ManyToOne
	@JoinColumn(name = "co_ciap")
	private Ciap ciap;

	@ManyToOne
	@JoinColumn(name = "co_cid10")
	private Cid10 cid10;

	/**
	 * The three requester links use separate columns, so nothing in the mapping forces them to
	 * agree with one another.
	 */
	@ManyToOne
	@JoinColumn(name = "co_prof_solicitante")
	private Profissional profissionalSolicitante;

	@ManyToOne
	@JoinColumn(name = "co_lotacao_solicitante")
	private Lotacao lotacaoSolicitante;

	@ManyToOne
	@JoinColumn(name = "co_equipe_solicitante")
	private Equipe equipeSolicitante;
}
