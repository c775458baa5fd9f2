#version 150

uniform vec4 Color;

in vec3 normal;

out vec4 fragColor;

void main() {
  // Faces turned up are lit a little more, so the marker reads as a solid.
  fragColor = vec4(Color.rgb * (0.75 + 0.25 * normalize(normal).y), Color.a);
}
