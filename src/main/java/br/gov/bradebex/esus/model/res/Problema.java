/*
 * Maps a problem row holding its uuid, a shared code and eager links to the record and to CIAP and
 * CID-10 rows. ProblemaEvolucao carries the same coUnicoProblema as a plain Long, so queries match
 * evolutions to a problem by value, not through a mapped relation.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.ciap.Ciap;
import br.ufsc.bridge.pec.model.cid10.Cid10;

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
 * A problem or condition on a citizen's record; its evolutions share coUnicoProblema.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_problema")
public class Problema {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_problema")
	private Long id;

	@Column(name = "co_uuid_problema")
	private String uuid;

	@Column(name = "co_unico_problema")
	private Long coUnicoProblema;

	/**
	 * This link and the two below are ManyToOne and so load eagerly by JPA default.
	 */
	@ManyToOne
	@JoinColumn(name = "co_prontuario")
	private Prontuario prontuario;

	@ManyToOne
	@JoinColumn(name = "co_ciap")
	private Ciap ciap;

	@ManyToOne
	@JoinColumn(name = "co_cid10")
	private Cid10 cid10;
}
