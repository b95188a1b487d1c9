/*
 * Maps a plan row whose key is assigned by the caller, never generated, and reaches its CIAP
 * entries through a one-way list.
 */
package br.gov.bradebex.esus.model.res;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The plan section of a professional attendance; its id is the attendance id.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_evolucao_plano")
public class EvolucaoPlano {

	@Id
	@Column(name = "co_atend_prof")
	private Long id;

	/**
	 * The foreign key lives in the entry table, and EvolucaoPlanoCiap maps no field for it, so
	 * this list is the only mapping of that column.
	 */
	@OneToMany
	@JoinColumn(name = "co_atend_prof")
	private List<EvolucaoPlanoCiap> ciaps;
}
