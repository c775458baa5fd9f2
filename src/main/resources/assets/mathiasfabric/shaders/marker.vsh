#version 150

// One emitter marker: a unit octahedron scaled and placed relative to the camera.
in vec3 Position;

uniform mat4 ProjMat;
uniform mat4 ViewMat;
uniform vec3 Offset;
uniform float Size;

out vec3 normal;

void main() {
  normal = Position;
  gl_Position = ProjMat * ViewMat * vec4(Offset + Position * Size, 1.0);
}
