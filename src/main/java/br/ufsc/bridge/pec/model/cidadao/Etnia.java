/*
 * Catalog entity holding only an assigned id, which must be set by the caller before persist.
 */
package br.ufsc.bridge.pec.model.cidadao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A citizen's (indigenous) ethnicity.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_etnia")
public class Etnia {

	@Id
	@Column(name = "co_etnia")
	private Long id;
}
