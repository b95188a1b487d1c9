/*
 * Maps one IVCF-20 result: the attendance id, the numeric result, its date, and thirteen Boolean
 * flags, one per st_sg_ column.
 */
package br.gov.bradebex.esus.model.res.ivcf;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The IVCF-20 (frailty index) recorded in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ivcf")
public class Ivcf {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_ivcf")
	private Long id;

	/**
	 * A plain Long rather than a relation, unlike Mchat, so JPA neither loads nor checks the
	 * attendance.
	 */
	@Column(name = "co_atend_prof")
	private Long atendimentoProfissionalId;

	/**
	 * An Integer wrapper, so it can be null, and the mapping places no range on it.
	 */
	@Column(name = "nu_resultado")
	private Integer resultado;

	@Column(name = "dt_resultado")
	private LocalDate dataResultado;

	/**
	 * Boolean wrappers: each flag may be null as well as true or false. Lombok names their getters
	 * getHasSgIdade and so on, not isHasSgIdade.
	 */
	@Column(name = "st_sg_idade")
	private Boolean hasSgIdade;

	@Column(name = "st_sg_percepcao_saude")
	private Boolean hasSgPercepcaoSaude;

	@Column(name = "st_sg_avd_instrumental")
	private Boolean hasSgAvdInstrumental;

	@Column(name = "st_sg_avd_basica")
	private Boolean hasSgAvdBasica;

	@Column(name = "st_sg_cognicao")
	private Boolean hasSgCognicao;

	@Column(name = "st_sg_humor")
	private Boolean hasSgHumor;

	@Column(name = "st_sg_alcance_preensao_pinca")
	private Boolean hasSgAlcancePreensaoPinca;

	@Column(name = "st_sg_cap_aerobica_muscular")
	private Boolean hasSgCapAerobicaMuscular;

	@Column(name = "st_sg_marcha")
	private Boolean hasSgMarcha;

	@Column(name = "st_sg_continencia")
	private Boolean hasSgContinencia;

	@Column(name = "st_sg_visao")
	private Boolean hasSgVisao;

	@Column(name = "st_sg_audicao")
	private Boolean hasSgAudicao;

	@Column(name = "st_sg_comorbidade")
	private Boolean hasSgComorbidade;
}
