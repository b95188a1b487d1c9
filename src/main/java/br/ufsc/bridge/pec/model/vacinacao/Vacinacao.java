/*
 * Maps the vaccination header of a professional attendance: its link to the attendance, the
 * maternal condition and two flags. RegistroVacinacao rows point here for the vaccines themselves.
 */
package br.ufsc.bridge.pec.model.vacinacao;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.ufsc.bridge.pec.model.enums.CondicaoMaternalEnum;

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
 * The vaccination data of a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_vacinacao")
public class Vacinacao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_vacinacao")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendProf;

	/**
	 * STRING stores the constant's name, so renaming a CondicaoMaternalEnum constant would leave
	 * stored rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "tp_condicao_maternal")
	private CondicaoMaternalEnum condicaoMaternal;

	/**
	 * Boxed Boolean, so null is storable besides true and false.
	 */
	@Column(name = "st_viajante")
	private Boolean stViajante;

	@Column(name = "st_comunicante_hanseniase")
	private Boolean stComunicanteHanseniase;
}
