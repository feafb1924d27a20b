attribute vec3 a_position;
attribute float a_value;
uniform vec3 u_modelPosition;
uniform vec3 u_modelScale;

void main() {
    vec3 point = vec3(a_position.x, a_value, a_position.z);
    gl_Position = vec4(point * u_modelScale + u_modelPosition, 1.0);
}
