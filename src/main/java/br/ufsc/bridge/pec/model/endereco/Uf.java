/*
 * Maps tb_uf with an assigned key, not a generated one, and its DNE number held as a String from
 * nu_dne.
 */
package br.ufsc.bridge.pec.model.endereco;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A federative unit (state).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_uf")
public class Uf {

	@Id
	@Column(name = "co_uf")
	private Long id;

	@Column(name = "nu_dne")
	private String numeroDne;
}
