// Stand-in for the outside Metafy library (can't be had here): writes, for each @Metafy class X,
// a class MX with a static "meta" instance that holds one MetaField per property of X (its own
// and inherited fields) and one method per property whose type is @Metafy too, giving the
// nested meta with the longer path (meta.solicitante().cpf is "solicitante.cpf").
package br.ufsc.bridge.metafy;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.PrimitiveType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;

@SupportedAnnotationTypes("br.ufsc.bridge.metafy.Metafy")
public class MetafyProcessor extends AbstractProcessor {

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latestSupported();
	}

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
		for (Element element : roundEnv.getElementsAnnotatedWith(Metafy.class)) {
			try {
				write((TypeElement) element);
			} catch (IOException e) {
				processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString(), element);
			}
		}
		return true;
	}

	private void write(TypeElement type) throws IOException {
		String pkg = processingEnv.getElementUtils().getPackageOf(type).getQualifiedName().toString();
		String name = "M" + type.getSimpleName();
		StringBuilder fields = new StringBuilder();
		StringBuilder init = new StringBuilder();
		StringBuilder methods = new StringBuilder();
		for (VariableElement field : fields(type)) {
			String property = field.getSimpleName().toString();
			TypeElement nested = metafied(field.asType());
			if (nested != null) {
				String nestedMeta = metaName(nested);
				methods.append("\tpublic ").append(nestedMeta).append(' ').append(property).append("() {\n\t\treturn new ")
						.append(nestedMeta).append("(prefix + \"").append(property).append(".\");\n\t}\n\n");
			} else {
				fields.append("\tpublic final br.ufsc.bridge.metafy.MetaField<").append(boxed(field.asType())).append("> ")
						.append(property).append(";\n");
				init.append("\t\tthis.").append(property).append(" = new br.ufsc.bridge.metafy.MetaField<>(prefix + \"")
						.append(property).append("\");\n");
			}
		}
		try (Writer out = processingEnv.getFiler().createSourceFile(pkg + "." + name, type).openWriter()) {
			out.write("package " + pkg + ";\n\npublic class " + name + " {\n\n\tpublic static final " + name + " meta = new "
					+ name + "(\"\");\n\n\tprivate final String prefix;\n\n" + fields + "\n\tpublic " + name
					+ "(String prefix) {\n\t\tthis.prefix = prefix;\n" + init + "\t}\n\n" + methods + "}\n");
		}
	}

	private List<VariableElement> fields(TypeElement type) {
		List<VariableElement> result = new ArrayList<>();
		TypeMirror superclass = type.getSuperclass();
		if (superclass.getKind() == TypeKind.DECLARED) {
			result.addAll(fields((TypeElement) ((DeclaredType) superclass).asElement()));
		}
		for (Element member : type.getEnclosedElements()) {
			if (member.getKind() == ElementKind.FIELD && !member.getModifiers().contains(Modifier.STATIC)) {
				result.add((VariableElement) member);
			}
		}
		return result;
	}

	private TypeElement metafied(TypeMirror type) {
		if (type.getKind() != TypeKind.DECLARED) {
			return null;
		}
		TypeElement element = (TypeElement) ((DeclaredType) type).asElement();
		return element.getAnnotation(Metafy.class) != null ? element : null;
	}

	private String metaName(TypeElement type) {
		Element owner = type.getEnclosingElement();
		while (!(owner instanceof PackageElement)) {
			owner = owner.getEnclosingElement();
		}
		return ((PackageElement) owner).getQualifiedName() + ".M" + type.getSimpleName();
	}

	private String boxed(TypeMirror type) {
		if (type.getKind().isPrimitive()) {
			return processingEnv.getTypeUtils().boxedClass((PrimitiveType) type).getQualifiedName().toString();
		}
		return name(type);
	}

	/** The type's name without its annotations and type arguments. */
	private String name(TypeMirror type) {
		switch (type.getKind()) {
		case ARRAY:
			return name(((ArrayType) type).getComponentType()) + "[]";
		case DECLARED:
			return ((TypeElement) ((DeclaredType) type).asElement()).getQualifiedName().toString();
		default:
			return type.getKind().isPrimitive() ? type.getKind().name().toLowerCase() : "java.lang.Object";
		}
	}
}
