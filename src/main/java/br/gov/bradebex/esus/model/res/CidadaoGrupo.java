/*
 * Maps a citizen to the master citizen of its duplicate group.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Links a citizen to the master citizen of its group of duplicate records.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_cidadao_grupo")
public class CidadaoGrupo {

	/**
	 * Keyed by the citizen, so each citizen has at most one master.
	 */
	@Id
	@Column(name = "co_cidadao")
	private Long idCidadao;

	@Column(name = "co_cidadao_master")
	private Long idCidadaoMaster;
}
