// Stand-in for the outside Metafy library (can't be had here): one property path of a DTO,
// such as "solicitante.cpf".
package br.ufsc.bridge.metafy;

public class MetaField<T> {

	private final String path;

	public MetaField(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}
}
