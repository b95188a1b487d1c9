/*
 * JPA entity for a group activity participant who is identified by their own CPF, CNS, birth date
 * and sex rather than by a Cidadao row. AtividadeColetivaRegistroParticipante links to it.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import br.ufsc.bridge.pec.model.enums.Sexo;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant of a group activity not registered as a citizen.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ativ_col_cidadao_participante")
public class AtividadeColetivaCidadaoParticipante {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_ativ_col_cidadao_participante")
	private Long id;

	/**
	 * Stored as text, so leading zeros are kept.
	 */
	@Column(name = "nu_cpf")
	private String cpf;

	@Column(name = "nu_cns")
	private String cns;

	@Column(name = "dt_nascimento")
	private LocalDate dataNascimento;

	/**
	 * Stored as the constant's name, so renaming a Sexo constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "tp_sexo")
	private Sexo sexo;
}
