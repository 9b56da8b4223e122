/*
 * Returns the registrar's components in their original order. Each one whose i value is non-null
 * is swapped for the copy that t builds around traceComponent, and the rest are kept as they are.
 */
package tracing;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import o1.c_2;
import o1.e_2;
import o1.j_2;

/**
 * Wraps every component that has a trace name so that creating it runs inside a named trace section.
 */
public class TracingComponentRegistrar implements j_2 {
  /**
   * The finally block ends the section even when creation throws, so each begin is paired with an
   * end.
   */
  private static Object traceComponent(String name, c_2 component, e_2 container) {
    try {
      TraceSections.beginSection(name);
      return component.h().a(container);
    } finally {
      TraceSections.endSection();
    }
  }

  @Override
  public List a(ComponentRegistrar registrar) {
    List<c_2> components = new ArrayList<>();
    for (c_2 component : (List<c_2>) registrar.getComponents()) {
      String traceName = component.i();
      if (traceName != null) {
        // The original is held in its own variable because component is reassigned. The lambda
        // needs an effectively final variable, and it must call the unwrapped component rather
        // than the new one.
        c_2 original = component;
        component =
            component.t((container) -> traceComponent(traceName, original, container));
      }
      components.add(component);
    }
    return components;
  }
}
