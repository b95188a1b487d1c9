/*
 * Maps one evolution of a shared care: a version number, a sent flag and a sequence code, plus
 * links to the care, the previous evolution, the conduct, two priority rows and the executing
 * Lotacao, CBO and health unit. Following evolucaoAnterior walks back through the earlier
 * evolutions.
 */
package br.gov.bradebex.esus.model.res.cuidadocompartilhado;

import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.unidadesaude.UnidadeSaude;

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
 * One evolution of a shared care; each is sent to the central server once.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_cuidado_compartilhado_evol")
public class CuidadoCompartilhadoEvol {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_cuidado_compartilhado_evol")
	private Long id;

	@Column(name = "co_unico_cuidado_compartilhado_evol")
	private String uuid;

	@Column(name = "nu_versao")
	private Long versao;

	/**
	 * A Boolean wrapper, so a row can hold null as well as true or false.
	 */
	@Column(name = "st_enviado")
	private Boolean enviado;

	@Column(name = "dt_evolucao")
	private Instant dataEvolucao;

	@Column(name = "co_sequencial_evolucao")
	private Long codigoSequencialEvolucao;

	@ManyToOne
	@JoinColumn(name = "co_cuidado_compartilhado")
	private CuidadoCompartilhado cuidadoCompartilhado;

	/**
	 * A self-reference through co_evolucao_anterior. Because ManyToOne loads eagerly by default,
	 * loading one evolution can pull in its predecessors in turn.
	 */
	@ManyToOne
	@JoinColumn(name = "co_evolucao_anterior")
	private CuidadoCompartilhadoEvol evolucaoAnterior;

	@ManyToOne
	@JoinColumn(name = "co_conduta_cuidado_compartilhado")
	private CondutaCuidadoCompartilhado conduta;

	@ManyToOne
	@JoinColumn(name = "co_classificacao_prioridade")
	private ClassificacaoPrioridade classificacaoPrioridade;

	/**
	 * A second link to the same priority table, on its own column and independent of
	 * classificacaoPrioridade.
	 */
	@ManyToOne
	@JoinColumn(name = "co_reclassificacao_prioridade")
	private ClassificacaoPrioridade reclassificacaoPrioridade;

	@ManyToOne
	@JoinColumn(name = "co_lotacao")
	private Lotacao lotacao;

	/**
	 * Likewise, lotacao and lotacaoExecutante are two independent references to Lotacao.
	 */
	@ManyToOne
	@JoinColumn(name = "co_lotacao_executante")
	private Lotacao lotacaoExecutante;

	@ManyToOne
	@JoinColumn(name = "co_cbo_executante")
	private Cbo cboExecutante;

	@ManyToOne
	@JoinColumn(name = "co_unidade_saude_executante")
	private UnidadeSaude unidadeSaudeExecutante;
}
