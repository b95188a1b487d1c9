/*
 * Maps the dental extension of an attendance, which shares the attendance's key. It holds a
 * consultation kind and two many-to-many sets stored in join tables keyed by co_atend_prof.
 */
package br.gov.bradebex.esus.model.res.odonto;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The dental data of a professional attendance; its id is the attendance id.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof_odonto")
public class AtendimentoProfissionalOdonto {

	@Id
	private Long id;

	@MapsId
	@OneToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	@ManyToOne
	@JoinColumn(name = "co_tipo_consulta_odonto")
	private TipoConsultaOdonto tipoConsultaOdonto;

	/**
	 * Each element is one row in tb_atend_prof_odonto_fornecim, and changes to the set become
	 * inserts or deletes there on flush; the set loads lazily by default.
	 */
	@ManyToMany
	@JoinTable(name = "tb_atend_prof_odonto_fornecim", joinColumns = @JoinColumn(name = "co_atend_prof"), inverseJoinColumns = @JoinColumn(name = "co_tipo_fornecim_odonto"))
	private Set<TipoFornecimentoOdonto> cdsTipoFornecimOdonto;

	/**
	 * Follows the same pattern through tb_atend_prof_odonto_conduta, keyed on the other side by
	 * co_tipo_encam_odonto.
	 */
	@ManyToMany
	@JoinTable(name = "tb_atend_prof_odonto_conduta", joinColumns = @JoinColumn(name = "co_atend_prof"), inverseJoinColumns = @JoinColumn(name = "co_tipo_encam_odonto"))
	private Set<TipoEncamOdonto> tipoConduta;
}
