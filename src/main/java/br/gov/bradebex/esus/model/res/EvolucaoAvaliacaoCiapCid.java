/*
 * Maps one assessed CIAP or CID-10 code of an attendance, optionally tied to a problem.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.ciap.Ciap;
import br.ufsc.bridge.pec.model.cid10.Cid10;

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
 * A CIAP/CID-10 assessed in a professional attendance, linked to a problem when coUnicoProblema is set.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_evolucao_avaliacao_ciap_cid")
public class EvolucaoAvaliacaoCiapCid {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_evolucao_avaliacao_ciap_cid")
	private Long id;

	/**
	 * Writes the co_atend_prof column that EvolucaoAvaliacao.ciapsCids reads.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	/**
	 * CIAP and CID-10 are separate columns, so a row may carry either code or both.
	 */
	@ManyToOne
	@JoinColumn(name = "co_ciap")
	private Ciap ciap;

	@ManyToOne
	@JoinColumn(name = "co_cid10")
	private Cid10 cid10;

	@Column(name = "co_unico_problema")
	private Long coUnicoProblema;
}
