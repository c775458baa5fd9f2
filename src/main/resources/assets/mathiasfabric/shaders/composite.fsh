#version 150

// Brings one smoke target up to full size over the main framebuffer. Of the four low-resolution
// texels around a pixel, those whose smoke lies behind the pixel's own geometry are left out, so
// smoke does not bleed onto nearer blocks at their edges. Colour stays premultiplied.

uniform sampler2D Smoke;
uniform sampler2D SmokeDepth;
uniform sampler2D SceneDepth;
uniform mat4 InvProjMat;
uniform float HorizonStart;
uniform float HorizonEnd;

in vec2 texCoord;

out vec4 fragColor;

float sceneDistance(vec2 uv, float depth) {
  if (depth >= 1.0) return 1.0e9;
  vec4 p = InvProjMat * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
  return length(p.xyz / p.w);
}

void main() {
  float scene = sceneDistance(texCoord, texture(SceneDepth, texCoord).r);
  float relax = smoothstep(HorizonStart, HorizonEnd, scene);
  ivec2 size = textureSize(Smoke, 0);
  vec2 pos = texCoord * vec2(size) - 0.5;
  vec2 base = floor(pos);
  vec2 f = pos - base;
  vec4 sum = vec4(0.0);
  float weights = 0.0;
  for (int k = 0; k < 4; k++) {
    vec2 offset = vec2(k & 1, k >> 1);
    ivec2 texel = clamp(ivec2(base + offset), ivec2(0), size - 1);
    vec4 smoke = texelFetch(Smoke, texel, 0);
    float w = mix(1.0 - f.x, f.x, offset.x) * mix(1.0 - f.y, f.y, offset.y) + 1.0e-4;
    if (smoke.a > 0.003 && texelFetch(SmokeDepth, texel, 0).r > scene + 0.5 + scene * 0.02) w *= relax;
    sum += smoke * w;
    weights += w;
  }
  fragColor = weights > 1.0e-5 ? sum / weights : vec4(0.0);
}
