/*
 * Maps tb_tipo_encam_odonto to a key-only entity that CondutaEncaminhamentoOdonto rows point to;
 * its id is assigned, never generated.
 */
package br.gov.bradebex.esus.model.res.odonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A conduct (referral) of a dental attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_encam_odonto")
public class TipoEncamOdonto {

	@Id
	@Column(name = "co_tipo_encam_odonto")
	private Long id;
}
