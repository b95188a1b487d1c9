/*
 * Maps one history item as a free-text value plus its kind, under a generated key.
 */
package br.gov.bradebex.esus.model.res.antecedente;

import br.gov.bradebex.esus.enums.AntecedenteTipoItemDbEnum;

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
 * One item of a history.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_antecedente_item")
public class AntecedenteItem {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_antecedente_item")
	private Long id;

	/**
	 * One text column holds the value for every kind of item.
	 */
	@Column(name = "ds_valor")
	private String valorString;

	/**
	 * STRING stores the constant name, so renaming a constant in AntecedenteTipoItemDbEnum breaks
	 * the reading of existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "tp_antecedente_item")
	private AntecedenteTipoItemDbEnum tipo;
}
