/*
 * Holds a participant's identification, with weight and height as flat Doubles rather than a
 * MedicoesTransport, plus three nullable Boolean outcomes. Nothing here derives the activity's
 * numAvaliacoesAlteradas from avaliacaoAlterada.
 */
package br.gov.bradebex.esus.cds.v850.transport.dto.atividadecoletiva;

import br.ufsc.bridge.metafy.Metafy;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant of a group activity (layout 7.0.0 to 8.5.0).
 */
@Getter
@Setter
@Metafy
public class V850ParticipanteRowItemTransport {

	private String cpfParticipante;
	private String cnsParticipante;
	private Date dataNascimento;
	private Long sexo;
	private Double peso;
	private Double altura;
	private Boolean avaliacaoAlterada;
	private Boolean cessouHabitoFumar;
	private Boolean abandonouGrupo;
}
