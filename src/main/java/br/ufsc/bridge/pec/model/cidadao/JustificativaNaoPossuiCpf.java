/*
 * Catalog entity of reasons, holding only an assigned id; no generator is mapped, so the id is set
 * before persist.
 */
package br.ufsc.bridge.pec.model.cidadao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Why a citizen has no CPF.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_justificativa_nao_possui_cpf")
public class JustificativaNaoPossuiCpf {

	@Id
	@Column(name = "co_justificativa_nao_possui_cpf")
	private Long id;
}
