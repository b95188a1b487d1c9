/*
 * Converts an attendance's Medicao list into the form's MedicoesTransport.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader;

import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;
import br.gov.bradebex.esus.model.res.Medicao;

import java.util.List;

public final class MedicoesTransportUtils {

	private MedicoesTransportUtils() {
	}

	/**
	 * The measurements taken in the attendance (previous ones left out), the last one winning;
	 * null when there are none.
	 */
	public static MedicoesTransport load(List<Medicao> medicoes) {
		MedicoesTransport transport = null;
		if (medicoes != null) {
			for (Medicao medicao : medicoes) {
				if (!Boolean.TRUE.equals(medicao.getMedicaoAnterior())) {
					// A fresh transport for each measurement means a later one replaces every
					// value. For example, current measurements of 70 kg/1.70 m and then 72 kg with
					// no height give 72 kg and a null height.
					transport = new MedicoesTransport();
					transport.setPeso(medicao.getValorPeso());
					transport.setAltura(medicao.getValorAltura());
				}
			}
		}
		return transport;
	}
}
