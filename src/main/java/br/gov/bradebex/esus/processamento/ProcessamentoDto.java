/*
 * Carries one transport record's columns, filled by the column-to-field selection in
 * ProcessamentoHistoricoCdsAsyncServiceImpl, and turns itself into the request the transport
 * processor consumes. Only four fields go into that request: serialized bytes, type id, version
 * and validation flag. The transport id, form uuid, revision number and origin type stay on the
 * DTO. The processing service reads them to record the outcome, set the context revision and pick
 * the origin passed to the save command.
 */
package br.gov.bradebex.esus.processamento;

import br.gov.bradebex.esus.util.transport.TransportProcessorRequestDto;
import br.ufsc.bridge.metafy.Metafy;

@Metafy
public class ProcessamentoDto {

	/**
	 * Key of the transport row; every outcome message, success or error, is saved against this id.
	 */
	protected Long idDadoTransp;
	/**
	 * Not filled by the selection in ProcessamentoHistoricoCdsAsyncServiceImpl, so it stays null
	 * on records read there.
	 */
	private Long idProcessamentoDomCid;
	private Long idTipoDadoTransporte;
	private byte[] dadoSerializado;
	private String versao;
	private Boolean validado;
	private Long idTipoOrigemDadoTransp;
	/**
	 * Used to look up trainee data when the record's transport type is ESUS_PEC_ATENDIMENTO.
	 */
	private String uuidFicha;
	private Integer numeroRevisao;

	/**
	 * The byte array reference is handed over as-is, so changes to it after this call show in the
	 * request too.
	 */
	public TransportProcessorRequestDto asTransportProcessorRequestDto() {
		TransportProcessorRequestDto request = new TransportProcessorRequestDto();
		request.setDadoSerializado(this.getDadoSerializado());
		request.setTipoDadoTransp(getIdTipoDadoTransporte());
		request.setVersion(getVersao());
		request.setValidado(getValidado());
		return request;
	}

	public Long getIdDadoTransp() {
		return idDadoTransp;
	}

	public Long getIdProcessamentoDomCid() {
		return idProcessamentoDomCid;
	}

	public Long getIdTipoDadoTransporte() {
		return idTipoDadoTransporte;
	}

	public byte[] getDadoSerializado() {
		return dadoSerializado;
	}

	public String getVersao() {
		return versao;
	}

	public Boolean getValidado() {
		return validado;
	}

	public Long getIdTipoOrigemDadoTransp() {
		return idTipoOrigemDadoTransp;
	}

	public String getUuidFicha() {
		return uuidFicha;
	}

	public Integer getNumeroRevisao() {
		return numeroRevisao;
	}

	public void setIdDadoTransp(final Long idDadoTransp) {
		this.idDadoTransp = idDadoTransp;
	}

	public void setIdProcessamentoDomCid(final Long idProcessamentoDomCid) {
		this.idProcessamentoDomCid = idProcessamentoDomCid;
	}

	public void setIdTipoDadoTransporte(final Long idTipoDadoTransporte) {
		this.idTipoDadoTransporte = idTipoDadoTransporte;
	}

	public void setDadoSerializado(final byte[] dadoSerializado) {
		this.dadoSerializado = dadoSerializado;
	}

	public void setVersao(final String versao) {
		this.versao = versao;
	}

	public void setValidado(final Boolean validado) {
		this.validado = validado;
	}

	public void setIdTipoOrigemDadoTransp(final Long idTipoOrigemDadoTransp) {
		this.idTipoOrigemDadoTransp = idTipoOrigemDadoTransp;
	}

	public void setUuidFicha(final String uuidFicha) {
		this.uuidFicha = uuidFicha;
	}

	public void setNumeroRevisao(final Integer numeroRevisao) {
		this.numeroRevisao = numeroRevisao;
	}
	
	

}
