/*
 * Persists one row of tb_envio_rnds per record to send, under an identity key that the database
 * fills on insert. The record kind and send status are stored as enum names, so renaming an enum
 * constant changes what is written and stops older rows from being read back.
 */
package br.ufsc.bridge.pec.model.configuracao;

import br.ufsc.bridge.pec.model.enums.StatusEnvioRndsEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;

import java.time.Instant;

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
 * One record of an attendance (by its uuid) to be sent to the RNDS, with its send status.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_envio_rnds")
public class EnvioRnds {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_envio_rnds")
	private Long id;

	@Column(name = "co_registro")
	private Long registro;

	@Column(name = "co_unico_atend_prof")
	private String coUnicoAtendProf;

	@Enumerated(EnumType.STRING)
	@Column(name = "tp_registro")
	private TipoRegistroRndsEnum tipoRegistro;

	@Enumerated(EnumType.STRING)
	@Column(name = "st_envio")
	private StatusEnvioRndsEnum statusEnvio;

	/**
	 * Boxed Boolean, so the flag may be null as well as true or false.
	 */
	@Column(name = "st_necessita_envio")
	private Boolean necessitaEnvio;

	@Column(name = "dt_ultima_tentativa")
	private Instant dataUltimaTentativa;

	/**
	 * Text held apart from the local key and the record code.
	 */
	@Column(name = "id_unico_rnds")
	private String idUnicoRnds;
}
