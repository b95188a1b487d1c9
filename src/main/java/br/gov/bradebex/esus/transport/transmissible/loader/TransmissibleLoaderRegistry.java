/*
 * Searches the application context for beans carrying @LoadsTransmissible and keeps those of the
 * requested type whose version range covers the requested version. It returns the one with the
 * smallest range width and throws when none is left.
 */
package br.gov.bradebex.esus.transport.transmissible.loader;

import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import java.util.Comparator;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Finds the loader of a data type for the central server's layout version: the one whose
 * @TransportVersion range holds the version, the narrower range where two do.
 */
@Component
public class TransmissibleLoaderRegistry {

	private final ApplicationContext context;

	public TransmissibleLoaderRegistry(ApplicationContext context) {
		this.context = context;
	}

	public TransmissibleLoader<?> getLoader(TransmissibleLoaderEnum tipo, String versao) {
		return context.getBeansWithAnnotation(LoadsTransmissible.class).values().stream()
				.filter(loader -> anotacao(loader, LoadsTransmissible.class).value() == tipo)
				.filter(loader -> contem(anotacao(loader, TransportVersion.class), versao))
				.min(Comparator.comparingInt(loader -> largura(anotacao(loader, TransportVersion.class))))
				.map(loader -> (TransmissibleLoader<?>) loader)
				.orElseThrow(() -> new IllegalArgumentException("Nenhum loader de " + tipo + " para a versão " + versao));
	}

	private static <A extends java.lang.annotation.Annotation> A anotacao(Object bean, Class<A> tipo) {
		// Reads the annotation from the target class, so beans wrapped in a proxy still expose it.
		return AopUtils.getTargetClass(bean).getAnnotation(tipo);
	}

	private static boolean contem(TransportVersion faixa, String versao) {
		// Bounds are inclusive: the minimum must compare at or below the version, and an empty
		// maximum array means there is no upper bound.
		return faixa.minimum().compararCom(versao) <= 0 && (faixa.maximum().length == 0 || faixa.maximum()[0].compararCom(versao) >= 0);
	}

	private static int largura(TransportVersion faixa) {
		// Width is measured in enum ordinals. Minimum ordinal 3 and maximum ordinal 5 give 2,
		// while no maximum with ten constants and minimum 3 gives 7, so a bounded range beats an
		// open one.
		int maximo = faixa.maximum().length == 0 ? TransportVersionEnum.values().length : faixa.maximum()[0].ordinal();
		return maximo - faixa.minimum().ordinal();
	}
}
