#version 150

// Raymarches up to MAX_EMITTERS plumes, nearest first, into the smoke target. Colour is written
// premultiplied; fragDepth is the distance where the smoke first becomes visible (1e9 for none).
// A batch after the first composites itself behind the batches already in PrevSmoke/PrevDepth.

#define MAX_EMITTERS 8

uniform sampler3D Noise;
uniform sampler2D SceneDepth;
uniform sampler2D SceneColor;
uniform sampler2D PrevSmoke;
uniform sampler2D PrevDepth;

uniform mat4 InvProjMat;
uniform mat4 InvViewMat;
uniform vec2 SceneTexel;
uniform float NoisePeriod;
uniform float AverageMip;
uniform float Time;
uniform int Steps;
uniform int Lighting;
uniform int HasPrev;
uniform int EmitterCount;
uniform float HorizonStart;
uniform float HorizonEnd;
uniform float SkyFill;
uniform vec3 LightDir;
uniform float Daylight;
uniform vec4 DebugTint;

uniform vec4 EmitterPos[MAX_EMITTERS]; // base relative to the camera, seed
uniform vec4 Shape[MAX_EMITTERS];      // height, base radius, top radius, softness
uniform vec4 Look[MAX_EMITTERS];       // density, shape variation, soft detail, top fade
uniform vec4 Motion[MAX_EMITTERS];     // top loosen, puffiness, rise speed, inner speed
uniform vec4 Flow[MAX_EMITTERS];       // wind x, wind z, swirl, noise scale
uniform vec4 Tint[MAX_EMITTERS];       // colour, brightness with the night factor applied

in vec2 texCoord;

out vec4 fragColor;
out float fragDepth;

float hash12(vec2 p) {
  vec3 p3 = fract(vec3(p.xyx) * 0.1031);
  p3 += dot(p3, p3.yzx + 33.33);
  return fract((p3.x + p3.y) * p3.z);
}

vec4 noise(vec3 q) {
  return texture(Noise, q / NoisePeriod);
}

float sceneDistance(vec2 uv, float depth) {
  if (depth >= 1.0) return 1.0e9;
  vec4 p = InvProjMat * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
  return length(p.xyz / p.w);
}

// A sky speck inside cutout leaves: a sky sample ringed by geometry takes the farthest
// neighbouring depth. The ring grows with the fill strength; 0 turns the fill off.
float filledDepth(vec2 uv) {
  float depth = texture(SceneDepth, uv).r;
  if (depth < 1.0 || SkyFill <= 0.0) return depth;
  float farthest = 0.0;
  int solid = 0;
  for (int k = 0; k < 8; k++) {
    float angle = float(k) * 0.785398;
    float d = texture(SceneDepth, uv + vec2(cos(angle), sin(angle)) * SceneTexel * (1.0 + SkyFill)).r;
    if (d < 1.0) {
      solid++;
      farthest = max(farthest, d);
    }
  }
  return solid >= 6 ? farthest : depth;
}

float minVariation(int i) {
  return max(1.0 - Look[i].y * 0.3, 0.6);
}

float plumeDensity(int i, vec3 p) {
  float height = Shape[i].x;
  float h = p.y / height;
  if (h < 0.0 || h > 1.0) return 0.0;
  float seed = EmitterPos[i].w * 97.0;
  float rise = Time * Motion[i].z;
  float inner = Time * Motion[i].w;
  // The column leans with the wind, more towards the top, and sways with the swirl.
  float radius = mix(Shape[i].y, Shape[i].z, pow(h, 0.75)) * (1.0 + Motion[i].x * 0.35 * smoothstep(0.5, 1.0, h));
  vec2 centre = Flow[i].xy * height * 0.6 * pow(h, 1.5)
      + vec2(sin(h * 5.0 + inner * 0.8 + seed), cos(h * 4.0 + inner * 0.6 + seed * 1.3)) * Flow[i].z * radius * 0.35;
  // Shape variation shrinks the distance to no less than minVariation of it and the fraying
  // by at most 0.175 x softness, so beyond that there is no smoke and no noise is sampled.
  float across = length(p.xz - centre) / radius;
  if (across * minVariation(i) >= 1.0 + 0.2 * Shape[i].w) return 0.0;
  // The noise rises with the smoke; the inner speed moves the pockets inside it.
  vec3 q = (p - vec3(0.0, rise, 0.0)) * Flow[i].w + vec3(seed * 13.1, seed * 7.7, seed * 3.3);
  vec4 broad = noise(q * 0.45);
  vec4 fine = noise(q * 1.6 + vec3(inner * 0.4, -inner * 0.3, inner * 0.25));
  float r = across * max(1.0 + (broad.x - 0.5) * Look[i].y * 0.6, minVariation(i));
  // Softness widens the falling edge; fine noise frays it, so the edge is not a clean tube.
  float edge = 1.0 - max(Shape[i].w, 0.02) * 0.7;
  float body = 1.0 - smoothstep(edge, 1.0, r + (fine.x - 0.5) * 0.35 * Shape[i].w);
  if (body <= 0.0) return 0.0;
  float d = Look[i].x * body;
  d *= mix(1.0, clamp(fine.y * 2.0, 0.0, 2.0), Look[i].z * 0.4);
  d *= max(1.0 + Motion[i].y * (broad.z - 0.45) * 1.4 * smoothstep(0.1, 0.8, h), 0.0);
  d *= mix(1.0, smoothstep(0.3, 0.7, broad.w), Motion[i].x / 3.0 * smoothstep(0.4, 1.0, h));
  d *= pow(1.0 - smoothstep(0.2, 1.0, h), Look[i].w * 0.6) * smoothstep(0.0, 0.04, h);
  return max(d, 0.0) * 1.4;
}

// Light reaching p through the plume itself, marched towards the light.
float lightAt(int i, vec3 p) {
  float sum = 0.0;
  for (int k = 1; k <= 4; k++) {
    sum += plumeDensity(i, p + LightDir * (float(k) * 0.4));
  }
  return exp(-sum * 0.4);
}

vec2 boxHit(vec3 rd, vec3 lo, vec3 hi) {
  vec3 inv = 1.0 / (rd + sign(rd) * 1.0e-6 + vec3(equal(rd, vec3(0.0))) * 1.0e-6);
  vec3 t0 = lo * inv;
  vec3 t1 = hi * inv;
  vec3 near = min(t0, t1);
  vec3 far = max(t0, t1);
  return vec2(max(max(near.x, near.y), max(near.z, 0.0)), min(min(far.x, far.y), far.z));
}

void main() {
  vec4 view = InvProjMat * vec4(texCoord * 2.0 - 1.0, 1.0, 1.0);
  vec3 rd = normalize((InvViewMat * vec4(view.xyz / view.w, 0.0)).xyz);
  float occluder = sceneDistance(texCoord, filledDepth(texCoord));
  // Between the horizon start and end, smoke behind terrain fades in instead of being cut.
  float relax = smoothstep(HorizonStart, HorizonEnd, occluder);
  vec3 average = textureLod(SceneColor, vec2(0.5), AverageMip).rgb;
  float sceneLight = clamp(dot(average, vec3(0.299, 0.587, 0.114)) * 1.6, 0.25, 1.0);
  float jitter = hash12(gl_FragCoord.xy);

  vec3 color = vec3(0.0);
  float alpha = 0.0;
  float front = 1.0e9;
  for (int i = 0; i < EmitterCount && alpha < 0.99; i++) {
    vec3 base = EmitterPos[i].xyz;
    float height = Shape[i].x;
    // The widest the plume gets: its widest radius, loosened at the top, with the shape variation,
    // the fraying and the sway added.
    float reach = max(Shape[i].y, Shape[i].z) * (1.0 + Motion[i].x * 0.35) * ((1.0 + 0.2 * Shape[i].w) / minVariation(i) + Flow[i].z * 0.35);
    vec2 lean = Flow[i].xy * height * 0.6;
    vec2 span = boxHit(rd, base + vec3(min(lean.x, 0.0) - reach, 0.0, min(lean.y, 0.0) - reach),
        base + vec3(max(lean.x, 0.0) + reach, height, max(lean.y, 0.0) + reach));
    if (span.y <= span.x) continue;
    float stepLen = (span.y - span.x) / float(Steps);
    for (int s = 0; s < Steps; s++) {
      float t = span.x + (float(s) + jitter) * stepLen;
      float behind = t > occluder ? relax : 1.0;
      if (behind <= 0.001) break;
      vec3 p = rd * t - base;
      float d = plumeDensity(i, p) * behind;
      if (d <= 0.001) continue;
      float light = Lighting == 1 ? lightAt(i, p) : 0.7;
      vec3 c = Tint[i].rgb * Tint[i].a * (0.5 + 0.65 * light * Daylight) * mix(0.55, 1.0, sceneLight);
      float a = 1.0 - exp(-d * stepLen);
      if (alpha < 0.05 && alpha + (1.0 - alpha) * a >= 0.05) front = t;
      color += (1.0 - alpha) * a * c;
      alpha += (1.0 - alpha) * a;
      if (alpha > 0.99) break;
    }
  }
  if (DebugTint.a > 0.0 && alpha > 0.0) {
    color = DebugTint.rgb * alpha * (0.35 + 0.65 * clamp(dot(color / alpha, vec3(0.333)), 0.0, 1.0));
  }
  if (HasPrev == 1) {
    vec4 prev = texture(PrevSmoke, texCoord);
    color = prev.rgb + (1.0 - prev.a) * color;
    alpha = prev.a + (1.0 - prev.a) * alpha;
    front = min(front, texture(PrevDepth, texCoord).r);
  }
  fragColor = vec4(color, alpha);
  fragDepth = front;
}
