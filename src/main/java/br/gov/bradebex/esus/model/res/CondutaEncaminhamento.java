/*
 * Connects a referral conduct row to its CDS conduct.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The conduct of an individual attendance that a referral to a specialty stands for.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_conduta_encam")
public class CondutaEncaminhamento {

	@Id
	@Column(name = "co_conduta_encam")
	private Long id;

	/**
	 * Despite the name, this points to a CdsConduta. It is how EspecialidadeSisreg reaches a
	 * conduct.
	 */
	@ManyToOne
	@JoinColumn(name = "co_cds_conduta")
	private CdsConduta tipoEncaminhamento;
}
