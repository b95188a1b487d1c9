/*
 * Maps a referral specialty to the referral conducts it stands for.
 */
package br.gov.bradebex.esus.model.res;

import br.gov.bradebex.esus.model.res.odonto.CondutaEncaminhamentoOdonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A specialty a citizen can be referred to, with the conduct the referral stands for.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_especialidade_sisreg")
public class EspecialidadeSisreg {

	@Id
	@Column(name = "co_especialidade_sisreg")
	private Long id;

	/**
	 * Despite the name, the type is CondutaEncaminhamento, whose tipoEncaminhamento is the
	 * CdsConduta.
	 */
	@ManyToOne
	@JoinColumn(name = "co_conduta_encam")
	private CondutaEncaminhamento cdsConduta;

	/**
	 * The dental counterpart, with a column of its own.
	 */
	@ManyToOne
	@JoinColumn(name = "co_conduta_encam_odonto")
	private CondutaEncaminhamentoOdonto tipoEncaminhamentoOdonto;
}
