/*
 * Maps tb_evolucao_odonto. Each row belongs to one professional attendance and one part type, and
 * links through two join tables to any number of procedures and mouth parts. The row key comes
 * from a database identity column, so it stays null until the insert runs.
 */
package br.gov.bradebex.esus.model.res.odonto.evolucaoodonto;

import br.gov.bradebex.esus.model.res.odonto.AtendimentoProfissionalOdonto;
import br.ufsc.bridge.pec.model.procedimento.Procedimento;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A dental evolution: procedures done on some parts of the mouth.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_evolucao_odonto")
public class EvolucaoOdontologica {

	/**
	 * Callers leave this null; the database fills it when the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_evolucao_odonto")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissionalOdonto atendimentoProfissionalOdonto;

	@ManyToOne
	@JoinColumn(name = "co_tipo_parte_bucal")
	private TipoParteBucal tipoParteBucal;

	/**
	 * This side owns the join table, having no mappedBy, so adding or removing set elements is
	 * what writes or deletes tb_evolucao_odonto_proced rows; partesBucais works the same way on
	 * its own table.
	 */
	@ManyToMany
	@JoinTable(name = "tb_evolucao_odonto_proced", joinColumns = @JoinColumn(name = "co_evolucao_odonto"), inverseJoinColumns = @JoinColumn(name = "co_proced"))
	private Set<Procedimento> procedimentos;

	@ManyToMany
	@JoinTable(name = "tb_evolucao_odonto_parte_bucal", joinColumns = @JoinColumn(name = "co_evolucao_odonto"), inverseJoinColumns = @JoinColumn(name = "co_parte_bucal"))
	private Set<ParteBucal> partesBucais;
}
