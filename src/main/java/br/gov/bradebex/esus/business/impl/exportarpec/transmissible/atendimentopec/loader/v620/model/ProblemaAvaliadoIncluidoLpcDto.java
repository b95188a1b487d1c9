/*
 * Pairs a CIAP code with a CID-10 code, set once at construction and read back through getters;
 * either may be null.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620.model;

public class ProblemaAvaliadoIncluidoLpcDto {
	private String ciap;
	private String cid10;
	
	public ProblemaAvaliadoIncluidoLpcDto(
			final String ciap, 
			final String cid10) {
		
		this.ciap = ciap;
		this.cid10 = cid10;
	}
	
	public String getCiap() {
		return ciap;
	}
	
	public String getCid10() {
		return cid10;
	}
}
