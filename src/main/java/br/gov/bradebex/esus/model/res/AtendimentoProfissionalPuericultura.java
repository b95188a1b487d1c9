/*
 * Maps an attendance's child-care data, including the breastfeeding kind.
 */
package br.gov.bradebex.esus.model.res;

import br.gov.bradebex.esus.atendimento.puericultura.TipoAleitamentoMaterno;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The child-care data of a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof_puericultura")
public class AtendimentoProfissionalPuericultura {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend_prof_puericultura")
	private Long id;

	/**
	 * Many-to-one with a generated id of its own, so the mapping alone does not limit rows to one
	 * per attendance.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendProf;

	/**
	 * Stored by constant name, so renaming a TipoAleitamentoMaterno constant leaves old rows
	 * unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "tp_aleitamento_materno")
	private TipoAleitamentoMaterno aleitamentoMaterno;
}
