/*
 * Maps one measurement row with nullable wrapper fields, so each value can be absent independently
 * of the others.
 */
package br.gov.bradebex.esus.model.res;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * A measurement taken in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_medicao")
public class Medicao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_medicao")
	private Long id;

	/**
	 * A Boolean wrapper, so null is kept distinct from false.
	 */
	@Column(name = "st_medicao_anterior")
	private Boolean medicaoAnterior;

	@Column(name = "ds_vacinacao_em_dia")
	private String valorVacinacaoEmDia;

	/**
	 * DATE keeps only the day, so any time of day set on this Date is dropped when it is written.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "dt_dum")
	private Date dum;

	/**
	 * Weight and height are Double wrappers, so either can be null while the other is set.
	 */
	@Column(name = "nu_peso")
	private Double valorPeso;

	@Column(name = "nu_altura")
	private Double valorAltura;
}
