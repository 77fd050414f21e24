#version 300 es
// Diffuse light from a point in eye space; the instance's alpha is kept for the faded instances.
precision mediump float;

uniform vec3 u_LightPos;

in vec3 v_Position;
in vec3 v_Normal;
in vec4 v_Color;

out vec4 fragColor;

void main() {
    vec3 toLight = normalize(u_LightPos - v_Position);
    float diffuse = max(dot(normalize(v_Normal), toLight), 0.0);
    // some ambient light, so faces turned away still show their colour
    fragColor = vec4(v_Color.rgb * (0.3 + 0.7 * diffuse), v_Color.a);
}
