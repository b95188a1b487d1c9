/*
 * Maps one M-CHAT row by its generated key and its attendance.
 */
package br.gov.bradebex.esus.model.res.mchat;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An M-CHAT filled in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_mchat")
public class Mchat {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_mchat")
	private Long id;

	/**
	 * ManyToOne, so the mapping allows several rows per attendance. It loads eagerly by JPA
	 * default, unlike the plain id that Ivcf keeps.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;
}
