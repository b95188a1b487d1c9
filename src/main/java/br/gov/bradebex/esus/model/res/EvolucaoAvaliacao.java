/*
 * Maps an attendance's assessment, one row per attendance, with its assessed CIAP/CID codes and
 * oral health surveillance kinds.
 */
package br.gov.bradebex.esus.model.res;

import br.gov.bradebex.esus.model.res.odonto.TipoVigSaudeBucal;

import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The assessment section of a professional attendance; its id is the attendance id.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_evolucao_avaliacao")
public class EvolucaoAvaliacao {

	/**
	 * Not generated. It must be set to the attendance id before the row is saved.
	 */
	@Id
	@Column(name = "co_atend_prof")
	private Long id;

	/**
	 * Read-only. The co_atend_prof of these rows is written by
	 * EvolucaoAvaliacaoCiapCid.atendimentoProfissional, so adding to this list stores nothing.
	 */
	@OneToMany
	@JoinColumn(name = "co_atend_prof", insertable = false, updatable = false)
	private List<EvolucaoAvaliacaoCiapCid> ciapsCids;

	/**
	 * The surveillance kinds are stored in the tb_evolucao_avaliacao_vig_bucal join table, at most
	 * once each.
	 */
	@ManyToMany
	@JoinTable(name = "tb_evolucao_avaliacao_vig_bucal", joinColumns = @JoinColumn(name = "co_atend_prof"), inverseJoinColumns = @JoinColumn(name = "co_tipo_vig_saude_bucal"))
	private Set<TipoVigSaudeBucal> tipoVigilancia;
}
