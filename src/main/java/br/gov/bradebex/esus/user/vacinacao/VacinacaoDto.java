/*
 * Plain data holder: Lombok generates the getters and setters, and each Boolean flag may be null
 * as well as true or false.
 */
package br.gov.bradebex.esus.user.vacinacao;

import br.ufsc.bridge.metafy.Metafy;
import br.ufsc.bridge.pec.model.enums.CondicaoMaternalEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * The vaccination data of an attendance.
 */
@Getter
@Setter
@Metafy
public class VacinacaoDto {

	private CondicaoMaternalEnum condicaoMaternal;
	private Boolean stViajante;
	private Boolean stComunicanteHanseniase;
}
