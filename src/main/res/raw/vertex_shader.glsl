#version 300 es
// Instanced model view: one instance per sample, each with its own matrices and colour.
// a_Position, a_Color and a_Normal are bound to locations 0, 1 and 2 by the program.

uniform mat4 u_MVPMatrix;   // single-model draws
uniform mat4 u_MVMatrix;

in vec4 a_Position;         // per vertex, model space
in vec3 a_Normal;
in vec4 a_Color;            // per instance
in mat4 a_MVMatrix;         // per instance, four columns
in mat4 a_MVPMatrix;

out vec3 v_Position;        // eye space
out vec3 v_Normal;
out vec4 v_Color;

void main() {
    v_Position = vec3(a_MVMatrix * a_Position);
    v_Normal = normalize(vec3(a_MVMatrix * vec4(a_Normal, 0.0)));
    v_Color = a_Color;
    gl_Position = a_MVPMatrix * a_Position;
}
