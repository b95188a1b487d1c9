/*
 * Maps each row of tb_conduta_encam_odonto to an entity whose id is assigned by the caller rather
 * than generated.
 */
package br.gov.bradebex.esus.model.res.odonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The dental conduct that a referral to a specialty stands for.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_conduta_encam_odonto")
public class CondutaEncaminhamentoOdonto {

	@Id
	@Column(name = "co_conduta_encam_odonto")
	private Long id;

	/**
	 * Several rows may point at the same TipoEncamOdonto through the co_tipo_encam_odonto key.
	 */
	@ManyToOne
	@JoinColumn(name = "co_tipo_encam_odonto")
	private TipoEncamOdonto tipoEncaminhamento;
}
